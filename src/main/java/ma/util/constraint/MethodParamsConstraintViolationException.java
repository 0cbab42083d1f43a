/*
 * Collects the constraint messages for one method call into a single exception. The message begins
 * with a header naming the method as Class.name(Type, Type). Each non-empty message is appended
 * after ", ", for example "Parameters of method Foo.bar(String, int) violate constraints: param #1
 * cannot be null". The empty flag lets the checker throw only when something was added. The method
 * passed in must be non-null, because the constructor formats it.
 */
package ma.util.constraint;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import ma.util.tools.ValueTool;

/**
 * Class MethodParamsConstraintViolationException
 */
public class MethodParamsConstraintViolationException extends ConstraintViolationException {

    /**
     * Stays true until a non-empty message has been added.
     */
    private boolean empty = true;
    private Method method;
    private Object[] params;
    private StringBuilder sb;

    public MethodParamsConstraintViolationException(Method method, Object[] params) {
        this.method = method;
        this.params = params;
        sb = new StringBuilder("Parameters of method "
                + formatMethod(method) + " violate constraints: ");
    }

    private String formatMethod(Method method) {
        StringBuilder mb = new StringBuilder();
        mb.append(method.getDeclaringClass().getSimpleName()).append('.').append(method.getName()).append('(');
        for (Iterator<Class<?>> it = Arrays.asList(method.getParameterTypes()).iterator(); it.hasNext(); ) {
            Class<?> currClazz = it.next();
            mb.append(currClazz.getSimpleName());
            if (it.hasNext()) {
                mb.append(", ");
            }
        }
        mb.append(')');
        return mb.toString();
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }

    public void addArgumentConstraintViolation(String s) {
        // Empty messages are ignored and leave the empty flag unchanged.
        if (!ValueTool.isEmpty(s)) {
            if (!empty) {
                sb.append(", ");
            }
            sb.append(s);
            empty = false;
        }
    }

    @Override
    public String getMessage() {
        // The message reflects every violation added so far, not only those present at
        // construction.
        return sb.toString();
    }

    @Override
    public String toString() {
        return getMessage();
    }

    public boolean isEmpty() {
        return empty;
    }

}
