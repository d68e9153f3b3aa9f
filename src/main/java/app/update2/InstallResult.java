package app.update2;

/** What handing an update to the package installer gave: Submitted, Rejected or InstallFailed. */
public interface InstallResult {
}
