package com.miberen.mapapp.viewmodel

import androidx.lifecycle.ViewModel

/**
 * The route that the route details fragments of one activity share.
 */
class RouteViewModel : ViewModel()
