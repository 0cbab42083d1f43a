/*
 * Runtime-retained annotation whose members hold constraint settings readable by reflection; each
 * member defaults to an empty string or false, so users set only the parts they need.
 */
package ma.util.android.db.builder.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface Constraint {

    String defaultValue() default "";

    boolean notNull() default false;

    boolean unique() default false;

    String uniqueClause() default "";

    String check() default "";

    boolean foreignKey() default false;

    String foreignTable() default "";

    String foreignColumn() default "";

    String foreignClause() default "";

    String collate() default "";

    String type() default "";

}
