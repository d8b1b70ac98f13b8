package org.sydevio.retrogamecollector.util

// USE THIS IN SITUATIONS WHERE THROWING A LOG IS IMPORTANT CHAIN OF EVENTS
// BEAUFICATION IS THE SPEED LIMIT. YOU DO NOT MAKE A LOG FOR THE SAKE OF LOGGING
// You save a log if you know its going to have several interactions and where multible functions are cooperating to show result
// DO NOT "daily:date" or "time:Int":
// If you start making a bunch of classes that are not DEFINES and MIGHT HAVE TO BE MATCHING BACKWARDS, you are doing it wrong
// *IF* any one of those are needed, think that is "game" a ID worthy enough?
// what is the identifier that you will need?
object LogMaster {
    // Currently does nothing
    fun log(identifier: LogType, content: String? = null, id: Int = 0) {

    }

    // Currently does nothing
    fun printLog(identifier: LogType, id: Int = 0, purge: Boolean = true) {
    }

    enum class LogType {
        Services,
        Sync,
        DB,
        Purchases;

        /**
         * Tells whether entries of this type form a chain of events across cooperating functions;
         * only Services does.
         */
        fun chainOfLogs() : Boolean {
            return when(this) {
                Services -> true
                Sync -> false
                DB -> false
                Purchases -> false
            }
        }
    }

    /**
     * One entry, tagged by type and by the id passed to log.
     */
    data class LogItem(val logType: LogType, val id: Int, var logContent: String)

    private var logs = mutableListOf<LogItem>()
}
