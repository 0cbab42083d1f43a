/*
 * Unchecked exception carrying the class and the property name that could not be read. Its message
 * is built once by message(): for property "name" on java.lang.String it reads "No such property
 * name for class java.lang.String The property should exist and have accessible getter!", and a
 * null class prints as "[null]. ".
 */
package ma.util.constraint;

public class NoSuchPropertyException extends RuntimeException
{
    private Class clazz;
    private String property;

    public NoSuchPropertyException(Class clazz, String property)
    {
        super(message(clazz, property));
        this.clazz = clazz;
        this.property = property;
    }

    public NoSuchPropertyException(Throwable cause, Class clazz,
                                   String property)
    {
        super(message(clazz, property), cause);
        this.clazz = clazz;
        this.property = property;
    }

    public Class getClazz()
    {
        return clazz;
    }

    public String getProperty()
    {
        return property;
    }

    private static String message(Class clazz, String property)
    {
        StringBuffer sb = new StringBuffer("No such property ");
        sb.append(property).append(" for class ")
                .append(clazz != null ? clazz.getName() : "[null]. ")
                .append(" The property should exist and have accessible getter!");
        return sb.toString();
    }
}
