package com.elrilor.ui

import com.elrilor.collector.ShopeeRiskAndTongdunAssessmentCollector

internal class ShopeeRiskStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val shopeeRisk = ShopeeRiskAndTongdunAssessmentCollector(viewModel.context).collect()
        javaDeepMap["shopee_risk_and_tongdun_assessment_matrix"] = shopeeRisk
        // Every key is also copied to the top level, and because this runs after the nested entry,
        // a same-named key replaces it.
        javaDeepMap.putAll(shopeeRisk)
    }
}
