package se.zalvanix.unified.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContactApiManager(
    private val listener: ChannelListener,
    private val mApiHelper: ApiHelper

) {
    private val TAG = ContactApiManager::class.java.simpleName

    /**
     * Runs on the IO dispatcher, so onChannelsLoaded is called off the main thread with whatever
     * getContacts returns.
     */
    fun getContactsFromApi() {
        GlobalScope.launch(Dispatchers.IO) {
            val channels = mApiHelper.getContacts()
            listener.onChannelsLoaded(channels)
        }
    }

    /**
     * Same pattern as above; the result goes to onParticipantsLoaded, also off the main thread.
     */
    fun getUsersFromApi() {
        GlobalScope.launch(Dispatchers.IO) {
            val channels = mApiHelper.getUsers()
            listener.onParticipantsLoaded(channels)
        }
    }
}
