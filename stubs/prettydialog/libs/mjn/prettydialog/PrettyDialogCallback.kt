// Stand-in for PrettyDialog's PrettyDialogCallback (libs.mjn.prettydialog): the action of a dialog button or icon.
package libs.mjn.prettydialog

fun interface PrettyDialogCallback {
    fun onClick()
}
