package com.example.priority4go.core.offline

import com.example.priority4go.core.model.Hydrant
import com.example.priority4go.core.network.JsonValue

/**
 * Yields null without parsing when no JSON was stored.
 */
fun CachedHydrantEntity.toHydrant(): Hydrant? = json?.let { Hydrant.from(JsonValue.parse(it)) }
