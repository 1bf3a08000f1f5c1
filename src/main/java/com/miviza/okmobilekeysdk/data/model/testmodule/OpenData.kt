package com.miviza.okmobilekeysdk.data.model.testmodule

/**
 * The data of a TestOpenResponse; no field of it is read.
 */
class OpenData
