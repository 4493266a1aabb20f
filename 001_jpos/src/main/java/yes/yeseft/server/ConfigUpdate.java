package yes.yeseft.server;

/**
 * The automatic download of the terminal's configuration. The download would run through
 * EFTDatasetClient, whose strings cannot load (see the README), so none is ever started here.
 */
public class ConfigUpdate {
	private volatile boolean autoDownloadInProgress;

	public boolean isAutoDownloadInProgress() {
		return autoDownloadInProgress;
	}
}
