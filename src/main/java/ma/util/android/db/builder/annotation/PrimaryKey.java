/*
 * Marker annotation with no members, retained at runtime so reflection can detect its presence.
 */
package ma.util.android.db.builder.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface PrimaryKey {
}
