package yes.api.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

import yes.api.parameters.APIResponseParameter;

/**
 * Calls the methods of a SOAP (RPC, SOAP encoding) service with Apache SOAP.
 * callForResponse(...) calls a method that answers with a response bean, callForValue(...) one
 * that answers with a plain value. The four-argument forms call the service's own URL, the
 * five-argument forms the URL given.
 */
public class SOAPClient {

	/** Failed key changes, kept across calls for the key status check. */
	public static int keyChangeFailureCount = 0;

	private final String url;
	private final String namespace;
	private final SOAPMappingRegistry mappingRegistry;

	public SOAPClient(String url, String namespace, SOAPMappingRegistry mappingRegistry) {
		this.url = url;
		this.namespace = namespace;
		this.mappingRegistry = mappingRegistry;
	}

	protected APIResponseParameter callForResponse(Object value, String name, Class<?> type, String method) {
		return callForResponse(value, name, type, method, url);
	}

	protected APIResponseParameter callForResponse(Object value, String name, Class<?> type, String method, String targetUrl) {
		Object result = call(value, name, type, method, targetUrl);
		if (result != null && !(result instanceof APIResponseParameter)) {
			throw new SOAPClientException(method + " answered with a " + result.getClass().getName()
					+ ", not a response parameter");
		}
		return (APIResponseParameter) result;
	}

	protected Object callForValue(Object value, String name, Class<?> type, String method) {
		return callForValue(value, name, type, method, url);
	}

	protected Object callForValue(Object value, String name, Class<?> type, String method, String targetUrl) {
		return call(value, name, type, method, targetUrl);
	}

	// calls the method with one parameter (none when name is null) and returns its return value
	private Object call(Object value, String name, Class<?> type, String method, String targetUrl) {
		Call call = new Call();
		call.setSOAPMappingRegistry(mappingRegistry);
		call.setTargetObjectURI(namespace);
		call.setMethodName(method);
		call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);

		Vector<Parameter> params = new Vector<Parameter>();
		if (name != null) {
			params.addElement(new Parameter(name, type, value, null));
		}
		call.setParams(params);

		Response response;
		try {
			response = call.invoke(new URL(targetUrl), "");
		} catch (MalformedURLException e) {
			throw new SOAPClientException("Bad service URL: " + targetUrl, e);
		} catch (SOAPException e) {
			throw new SOAPClientException("Call to " + method + " failed: " + e.getMessage(), e);
		}

		if (response.generatedFault()) {
			Fault fault = response.getFault();
			throw new SOAPClientException("Call to " + method + " answered with fault "
					+ fault.getFaultCode() + ": " + fault.getFaultString());
		}
		Parameter returnValue = response.getReturnValue();
		return returnValue == null ? null : returnValue.getValue();
	}
}
