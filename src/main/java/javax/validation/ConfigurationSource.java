package javax.validation;

import java.util.Map;
import java.util.Set;

/**
 * Abstraction of data source used as the configuration source in the bootstrapping process.
 *
 */
public interface ConfigurationSource {

	/**
	 * @return class name of the <code>ValidationProvider</code>
	 */
	String getDefaultProviderClassName();

	/**
	 * @return class name of the <code>TraversableResolver</code>
	 */
	String getTraversableResolverClassName();

	/**
	 * @return path names of the constraint mapping resources
	 */
	Set<String> getConstraintMappingResourcePath();

	/**
	 * @return class name of the <code>ConstraintValidatorFactory</code>
	 */
	String getConstraintValidatorFactoryClassName();

	/**
	 * @return class name of the <code>MessageInterpolator</code>
	 */
	String getMessageInterpolatorClassName();

   /**
    * @return class name of the <code>ParameterNameProvider</code>
    */
   String getParameterNameProviderClassName();

	/**
	 * @return properties specified in the XML configuration
	 */
	Map<String, String> getProperties();
}
