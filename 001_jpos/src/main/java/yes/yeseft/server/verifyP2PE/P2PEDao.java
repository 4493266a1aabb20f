package yes.yeseft.server.verifyP2PE;

/** Whether the instance runs point-to-point encryption (setting P2PE). */
public class P2PEDao {
	private final boolean p2peFlag;

	public P2PEDao(boolean p2peFlag) {
		this.p2peFlag = p2peFlag;
	}

	public boolean isP2PE_Flag() {
		return p2peFlag;
	}
}
