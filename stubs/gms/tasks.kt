// Stand-in for Google Play services' Task (play-services-tasks), returned by the location stand-in beside it:
// its work is done when it is returned, and nothing calls a member of it.
package com.google.android.gms.tasks

class Task<TResult> internal constructor()
