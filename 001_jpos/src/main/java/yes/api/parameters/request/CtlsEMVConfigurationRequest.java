/*
 * Declares no members; it is an APIRequestParameter with nothing added.
 */
package yes.api.parameters.request;

import yes.api.parameters.APIRequestParameter;

public class CtlsEMVConfigurationRequest extends APIRequestParameter {
}
