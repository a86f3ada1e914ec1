/*
 * Callback reporting the portfolio view mode and an investor id, which may be null.
 */
package com.fenvora.finnsys.listener;

public interface OnInvestmentFragmentInteractionListener {

    void onInvestorChange(boolean individualPortfolioView, Long currentInvestorId);
}
