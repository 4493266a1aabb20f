/*
 * Declares no members, so SOAPClient.callForResponse accepts it as an APIResponseParameter.
 */
package yes.api.parameters.response;

import yes.api.parameters.APIResponseParameter;

public class EFTDatasetStatusExResponse extends APIResponseParameter {
}
