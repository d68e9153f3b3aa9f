package settings

/** A reader theme: its stored id and the label the dropdown shows. */
data class ThemeOption(val id: String, val label: String)

/** The update block's status: a title and a detail line. */
data class UpdateStatus(val title: String, val detail: String)
