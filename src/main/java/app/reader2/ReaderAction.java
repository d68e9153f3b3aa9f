package app.reader2;

/** An event from the reading page, handed to the activity's event handler on the UI thread. */
public interface ReaderAction {
}
