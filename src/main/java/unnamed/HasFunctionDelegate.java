/*
 * Lets callers obtain the DelegateFunction an implementing object works through.
 */
package unnamed;

//Provides method getFunctionDelegate for objects that use delegate
public interface HasFunctionDelegate
{

	DelegateFunction
		getFunctionDelegate();

}
