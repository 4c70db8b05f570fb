package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// {
//    "RPM": 0,
//    "CARSPEED": 0,
//    "OT": 0,
//    "WT": 0,
//    "SWS": 0,
//    "TP": 0,
//    "BP": 0,
//    "BV": 0,
//    "TM": 0,
//    "RSLS": 0,
//    "EOL": 0,
//    "EIFE": 0,
//    "EAFE": 0,
//    "FL1": 0,
//    "FL2": 0,
//    "EPOCH": 0,
//    "brakeSW": 0,
//    "powerInput": 0,
//    "Rubbish_Distance" : 0
// }
@Serializable
data class CanBean(
    @SerialName("RPM")
    var rpm: Int? = null,

    @SerialName("CARSPEED")
    var carSpeed: Int? = null,

    @SerialName("OT")
    var ot: Int? = null,

    @SerialName("WT")
    var wt: Int? = null,

    @SerialName("SWS")
    var sws: Int? = null,

    @SerialName("TP")
    var tp: Int? = null,

    @SerialName("BP")
    var bp: Int? = null,

    @SerialName("BV")
    var bv: Double? = null,

    @SerialName("TM")
    var tm: Int? = null,

    @SerialName("RSLS")
    var rsls: Int? = null,

    @SerialName("EOL")
    var eol: Double? = null,

    @SerialName("EIFE")
    var eife: Double? = null,

    @SerialName("EAFE")
    var eafe: Double? = null,

    @SerialName("FL1")
    var fl1: Double? = null,

    @SerialName("FL2")
    var fl2: Double? = null,

    @SerialName("EPOCH")
    var epoch: Int? = null,

    @SerialName("brakeSW")
    var brakeSW: Int? = null,

    @SerialName("powerInput")
    var powerInput: Double? = null,

    @SerialName("Rubbish_Distance")
    var rubbishDistance: Int? = null,
)
