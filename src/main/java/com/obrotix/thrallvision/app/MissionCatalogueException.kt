package com.obrotix.thrallvision.app

import java.io.IOException

/**
 * Carries the HTTP status, for example "Mission request HTTP 404".
 */
class MissionCatalogueException(val status: Int) : IOException("Mission request HTTP $status")
