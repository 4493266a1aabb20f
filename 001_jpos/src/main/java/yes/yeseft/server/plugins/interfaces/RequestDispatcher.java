package yes.yeseft.server.plugins.interfaces;

import yes.yeseft.server.TransactionRequestHandler;
import yes.yeseft.server.YeseftContext;

/** A plug-in that takes the requests of one instance and hands them to its transaction handler. */
public interface RequestDispatcher {
	void setTransactionHandler(TransactionRequestHandler txnHandler);
	void setYeseftContext(YeseftContext yeseftContext);
	void startListeningForRequest();
	void stopListeningForRequest();
	void setFlag(boolean condition);
}
