package com.tortafen.golfcar.presentation.ui

import com.google.gson.reflect.TypeToken
import com.tortafen.golfcar.data.FleetMsAppVersion

// Gson type for a list of app versions keyed by name
class AppVersionTypeToken :
    TypeToken<List<Map<String, FleetMsAppVersion>>>()
