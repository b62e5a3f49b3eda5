package javax.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to mark classes, fields or methods for activating validation
 * of method pre- and/or post-conditions.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface MethodValidated {

   /**
    * The instances of which classes should be validated.
    * @return the classes to be validated
    */
   Class<?>[] groups() default {};

   /**
    * Defines which method parameters and/or the return value should be validated.
    * @return whether parameters, the return value or no method execution should be validated.
    */
   ValidationMode validationMode() default ValidationMode.ALL;

   /**
    * Mode indicating whether only parameters or only return values
    * or all of them should be validated.
    *
    */
   enum ValidationMode {
      /**
       * Only validate the parameters of the method.
       * The return value and its metadata is ignored.
       */
      PARAMETERS,
      /**
       * Only validate the return value of the method.
       * The method parameters and their metadata are ignored.
       */
      RETURN_VALUE,
      /**
       * Validate the method parameters and return value.
       */
      ALL,
      /**
       * Don't validate the method implementation.
       * Used when method execution validation is disabled for a class,
       * but should be enabled for some of its methods.
       */
      NONE
   }
}
