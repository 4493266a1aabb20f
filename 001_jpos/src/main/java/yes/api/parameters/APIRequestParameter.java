package yes.api.parameters;

/** Base of the beans sent to the EFT dataset service. */
public class APIRequestParameter {
}
