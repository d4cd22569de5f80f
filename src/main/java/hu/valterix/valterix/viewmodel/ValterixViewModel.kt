/*
 * Holds the current user for observers, exposing one mutable holder read-only through both the
 * user field and getUser.
 */
package hu.valterix.valterix.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import hu.valterix.valterix.data.ValterixUser

class ValterixViewModel: ViewModel() {
    private val currentUser = MutableLiveData<ValterixUser>()
    @JvmField val user: LiveData<ValterixUser> = currentUser

    fun setUser(user: ValterixUser?){
        // LiveData.setValue must be called on the main thread, and passing null clears the user
        // for observers.
        currentUser.value = user
    }

    fun getUser(): LiveData<ValterixUser> {
        return currentUser
    }
}
