/*
 * Checks @NotNull constraints on method parameters at runtime by reflection.
 * filterNestedAnnotations lines up each parameter with its NotNull annotation, or null, by index.
 * assertParametersMeetNotNullConstraints tests each annotated argument: first the argument itself,
 * then, only if it is non-null, each property named in the annotation, read through
 * ValueTool.getPropertyValue. Every failure is added to one
 * MethodParamsConstraintViolationException, which is thrown only if it holds a message. A null
 * method skips all checks.
 */
package ma.util.constraint;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import ma.util.tools.ValueTool;

/**
 * Class ConstraintChecker groups methods to check object states / method parameters
 * to violate annoted constraints
 */
public class ConstraintChecker {

    public static void assertParametersMeetNotNullConstraints(Method method,
                                                              Object[] params) throws MethodParamsConstraintViolationException, NoSuchPropertyException {

        if (method != null) {
            NotNull[] notNullAnn = filterNestedAnnotations(method.getParameterAnnotations(), NotNull.class);
            MethodParamsConstraintViolationException exc = new MethodParamsConstraintViolationException(method, params);
            // The loop runs over the annotation array, which has one slot per declared parameter,
            // and reads params at the same index.
            for (int i = 0; i < notNullAnn.length; i++) {
                NotNull currAnn = notNullAnn[i];
                if (currAnn != null) {
                    // check objet not null
                    if (!conformsWithObjectNotNull(currAnn, params[i])) {
                        exc.addArgumentConstraintViolation("param #" + (i + 1) + " cannot be null");
                    } else if (!conformsWithPropertyNotNull(currAnn, params[i])) {
                        // check properties not null
                        exc.addArgumentConstraintViolation("property  \""
                                + currAnn.properties() + "\" of param #" + (i + 1)
                                + " cannot be null");
                    }
                }
            }

            if (!exc.isEmpty()) {
                throw exc;
            }
        }
    }

    public static boolean conformsWithObjectNotNull(NotNull ann, Object obj) {
        return ann == null || obj != null;
    }

    public static boolean conformsWithPropertyNotNull(NotNull ann, Object obj) throws NoSuchPropertyException {
        return ann == null ? true : conformsWithPropertyNotNull(obj, ann.properties());
    }

    /**
     * A null obj fails only when at least one property is named; an unreadable property surfaces
     * as NoSuchPropertyException naming the object's class.
     */
    public static boolean conformsWithPropertyNotNull(Object obj, String... props) throws NoSuchPropertyException {
        boolean result = true;
        // Per the inline comment, props holding only empty names means nothing to check, and the
        // result stays true even for a null obj.
        if (!ValueTool.containsOnlyEmpty(props)) { // Only empty words are no
            // props to check
            if (obj == null) {
                result = false;
            } else if (!ValueTool.isEmpty(props)) { // At least an effective
                // property to check
                for (String prop : props) {
                    Object propertyValue;
                    try {
                        propertyValue = ValueTool.getPropertyValue(obj, prop);
                    } catch (IllegalStateException e) {
                        throw new NoSuchPropertyException(obj.getClass(), prop);
                    }
                    if (propertyValue == null) {
                        // Stops at the first null property without reading the rest.
                        return false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first annotation whose type equals annotationClazz, or null for a null class, a
     * null or empty array, or no match; the cast holds because the type was matched.
     */
    public static <T extends Annotation> T getAnnotation(
            Class<T> annotationClazz, Annotation[] annotations) {
        if (annotationClazz != null && annotations != null
                && annotations.length != 0) {
            for (Annotation a : annotations) {
                if (a != null && annotationClazz.equals(a.annotationType())) {
                    return (T) a;
                }
            }
            return null;
        }
        return null;
    }

    public static boolean hasAnnotation(Class<? extends Annotation> toFind,
                                        Annotation[] annotations) {
        // A null type to find counts as found.
        return toFind == null ? true : getAnnotation(toFind, annotations) != null;
    }

    public static <T extends Annotation> T[] filterNestedAnnotations(Annotation[][] nestedAnn,
                                                                     Class<T> annClass) {
        T[] res = ValueTool.isEmpty(nestedAnn) ? (T[]) Array.newInstance(annClass, 0)
                : (T[]) Array.newInstance(annClass, nestedAnn.length);
        Annotation[] toInspect = null;
        if (!ValueTool.isEmpty(nestedAnn)) {
            for (int i = 0; i < nestedAnn.length; i++) {
                toInspect = nestedAnn[i];
                if (!ValueTool.isEmpty(toInspect)) {
                    for (Annotation a : toInspect) {
                        if (annClass.equals(a.annotationType())) {
                            res[i] = (T) a;
                        }
                    }
                }
            }
        }
        return res;
    }

}
