package yes.api.parameters;

/** Base of the beans the EFT dataset service answers with. */
public class APIResponseParameter {
}
