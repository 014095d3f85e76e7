package com.elrilor.model

@Suppress("ClassName")
typealias _QuestionBank = QuestionBank
