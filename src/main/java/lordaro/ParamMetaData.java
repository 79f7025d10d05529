/*
 * Runtime annotation on each parameter of a block function; the test reads every parameter's
 * description by reflection and expects them, in order, to equal the params of the method's
 * LordaroMetaData.
 */
package lordaro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lordaro.LordaroMetaData.ObjectType;

/**
 * Describes one parameter of a block function to the platform.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamMetaData {

  String description();

  ObjectType type() default ObjectType.STRING;

  String defaultValue() default "";

  String blockType() default "";

  String[] keys() default {};

  String[] values() default {};
}
