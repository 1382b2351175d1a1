// Stand-in for the DashBoard host's OGLML library: the context of an element of a loaded panel.
package com.tallarix.common.oglml.context;

/**
 * The context of an element of a loaded panel.
 *
 * @param <T> the kind of element this context describes
 */
public interface IStyledElementContext<T> {

	/**
	 * @param type the product type, e.g. "opengear"
	 * @return the product roots of that type found under this context, never <code>null</code>
	 */
	@SuppressWarnings("rawtypes")
	IProductRootContext[] getProductRoots(String type);
}
