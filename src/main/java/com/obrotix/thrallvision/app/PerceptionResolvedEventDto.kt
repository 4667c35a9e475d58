/*
 * Mutable carrier for one perception resolution event; each property has a default, so an instance
 * can be built with no arguments and filled in field by field.
 */
package com.obrotix.thrallvision.app

internal data class PerceptionResolvedEventDto(
    var publicObservationId: String = "",
    var streamId: String = "",
    var missionPublicId: String = "",
    var eventType: String = "",
    var resolutionState: String = "",
    var identifierType: String = "",
    var identifierNamespace: String? = null,
    var rawValue: String = "",
    var thrallZoneId: Int? = null,
    var physicalEntityName: String? = null,
    var physicalEntityType: String? = null,
    var observedAtUtc: String = ""
)
