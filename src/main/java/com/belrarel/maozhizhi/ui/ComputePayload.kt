package com.belrarel.maozhizhi.ui

import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.Mzc1Codec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Compute the project's payload off the main thread. */
internal suspend fun computePayload(project: KnittingProject): Mzc1Codec.Payload =
    withContext(Dispatchers.Default) { Mzc1Codec.payload(project) }
