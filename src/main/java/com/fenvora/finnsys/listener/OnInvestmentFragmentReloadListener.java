/*
 * Callback carrying the investor mode, a nullable investor id and the InvestmentBean list to
 * redraw with.
 */
package com.fenvora.finnsys.listener;

import com.fenvora.finnsys.model.InvestmentBean;

import java.util.List;

public interface OnInvestmentFragmentReloadListener {

    void reloadFragment(boolean isIndividualInvestor, Long currentInvestorId, List<InvestmentBean> investments);
}
