/*
 * ConstraintChecker reads the @NotNull annotations on a reflected method's parameters and checks
 * an argument array against them. A bare @NotNull rejects a null argument, and properties names
 * properties of the argument that must not be null. Every violation found goes into one
 * MethodParamsConstraintViolationException, and naming a property the class lacks throws
 * NoSuchPropertyException.
 */
package ma.util.constraint;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import org.junit.Test;

public class ConstraintCheckerTest {

    public static class Person {
        private String name;

        public Person(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * note has no annotation, so null is allowed for it.
     */
    public void register(@NotNull Person person, @NotNull(properties = "name") Person friend, String note) {
    }

    public void misnamed(@NotNull(properties = "nick") Person person) {
    }

    private Method method(String name) throws Exception {
        // getMethods lists only public methods, which is why the annotated methods are public. The
        // first method with the name is taken, so these names must not be overloaded.
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void goodValuesPass() throws Exception {
        ConstraintChecker.assertParametersMeetNotNullConstraints(method("register"),
            new Object[] {new Person("a"), new Person("b"), null});
    }

    @Test
    public void eachNullParameterAndPropertyIsNamed() throws Exception {
        try {
            ConstraintChecker.assertParametersMeetNotNullConstraints(method("register"),
                new Object[] {null, new Person(null), "x"});
            fail();
        } catch (MethodParamsConstraintViolationException e) {
            // Parameters are numbered from 1, and both violations appear in the same message. The
            // second check matches the message's two spaces after "property" exactly.
            assertTrue(e.getMessage(), e.getMessage().contains("param #1 cannot be null"));
            assertTrue(e.getMessage(), e.getMessage().contains("property  \"name\" of param #2 cannot be null"));
        }
    }

    @Test(expected = NoSuchPropertyException.class)
    public void anUnknownPropertyIsReported() throws Exception {
        ConstraintChecker.assertParametersMeetNotNullConstraints(method("misnamed"), new Object[] {new Person("a")});
    }
}
