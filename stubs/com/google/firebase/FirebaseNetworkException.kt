// Stand-in for Firebase (not served to this build): the network failure that FirebaseAuth reports.
package com.google.firebase

class FirebaseNetworkException(message: String) : Exception(message)
