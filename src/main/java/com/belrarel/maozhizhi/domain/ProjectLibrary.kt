package com.belrarel.maozhizhi.domain

import java.util.UUID

fun KnittingProject.freshCopy(name: String): KnittingProject {
    // 新工程必须承接“是否是设计者确认版”的事实，同时给新的工程身份。
    // 普通工程只继承声明出处；已确认工程则同时继承确认源，避免打开副本后降级。
    // deepCopy keeps revision and confirmedRevision, so a confirmed source gives a confirmed copy.
    return deepCopy().copy(
        id = UUID.randomUUID().toString(),
        name = name,
        updatedAt = KnittingProject.nowReferenceSeconds(),
    )
}
