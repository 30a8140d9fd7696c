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
     * Runs on the IO dispatcher, so onContactsLoaded is called off the main thread with whatever
     * getContacts returns.
     */
    fun getContactsFromApi() {
        GlobalScope.launch(Dispatchers.IO) {
            val contacts = mApiHelper.getContacts()
            listener.onContactsLoaded(contacts)
        }
    }

    /**
     * Same pattern as above; the result goes to onUsersLoaded, also off the main thread.
     */
    fun getUsersFromApi() {
        GlobalScope.launch(Dispatchers.IO) {
            val users = mApiHelper.getUsers()
            listener.onUsersLoaded(users)
        }
    }
}
