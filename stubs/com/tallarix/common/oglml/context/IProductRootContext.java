// Stand-in for the DashBoard host's OGLML library: the context of a product root inside a panel.
package com.tallarix.common.oglml.context;

/**
 * The context of a product root, an element of a panel that stands for one product.
 *
 * @param <T> the kind of element this context describes
 */
public interface IProductRootContext<T> extends IStyledElementContext<T> {

	/**
	 * @return the context this product root sits in, or <code>null</code>
	 */
	IStyledElementContext<?> getParentContext();
}
