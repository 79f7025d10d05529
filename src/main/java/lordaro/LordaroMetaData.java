package lordaro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a block class or block function to the platform, which reads it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LordaroMetaData {

  enum ObjectType { STRING, LIST, MAP }

  String categoryName() default "";

  String[] categoryTags() default {};

  String type() default "";

  String name() default "";

  String[] nameTags() default {};

  String description() default "";

  String[] params() default {};

  ObjectType[] paramsType() default {};

  ObjectType returnType() default ObjectType.STRING;
}
