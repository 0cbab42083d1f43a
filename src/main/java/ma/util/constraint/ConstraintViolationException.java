package ma.util.constraint;

/**
 * Class ConstraintViolationException operated by the ConstraintChecker class
 */
public class ConstraintViolationException extends RuntimeException {

    /**
     * This is an unchecked exception, so methods throwing it need not declare it.
     */
    public ConstraintViolationException() {
        super();
    }

}
