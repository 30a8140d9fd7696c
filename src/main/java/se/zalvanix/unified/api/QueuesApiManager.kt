package se.zalvanix.unified.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QueuesApiManager(
    private val listener: ChannelListener,
    private val mApiHelper: ApiHelper
) {
    private val TAG = QueuesApiManager::class.java.simpleName

    /**
     * The queues result is handed to onQueuesLoaded, called from an IO-dispatcher thread.
     */
    fun getQueuesFromApi() {
        GlobalScope.launch(Dispatchers.IO) {
            val queues = mApiHelper.getQueues()
            listener.onQueuesLoaded(queues)
        }
    }
}
