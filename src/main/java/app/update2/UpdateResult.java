package app.update2;

/** What an update check found: UpToDate, UpdateAvailable, Incompatible or Failed. */
public interface UpdateResult {
}
