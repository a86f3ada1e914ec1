/*
 * Hosts one of three finance calculators (SIP future value, lump-sum compound growth, or loan
 * EMI), chosen by the "calculator_type" argument passed to newInstance. Each input has an EditText
 * and a SeekBar, and a watcher/listener pair keeps them in step. Each side detaches the other's
 * callback while it writes, so an update never bounces back. On the proceed tap the matching
 * calculate method validates the text fields, computes the figures and fills the shared
 * calculatorResult field. That result is then handed to a CalculatorResultFragment stacked on top.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.CalculatorResult;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class CalculatorFragment extends Fragment implements IFragmentVisibleListener
{
	/**
	 * Each SeekBar is a coarse view of the EditText beside it; the EditText text is what the
	 * calculations read.
	 */
	private SeekBar sbAmount, sbYears, sbPercent;
	private EditText etAmount, etYears, etReturns;
	private RadioGroup rgFrequency;
	/**
	 * Read from the arguments in init; 1 is SIP, 2 is lump sum, 3 is loan, and it stays 0 if no
	 * arguments were set.
	 */
	private int calculatorType;
	/**
	 * The watcher and listener instances are kept in fields so each callback can remove and re-add
	 * the other one by reference.
	 */
	private AmountTextWatcher amountTextWatcher;
	private AmountSeekbarChangeListener amountSeekbarChangeListener;
	private YearsSeekbarChangeListener yearsSeekbarChangeListener;
	private YearsTextWatcher yearsTextWatcher;
	private PercentSeekbarChangeListener percentSeekbarChangeListener;
	private ReturnsTextWatcher returnsTextWatcher;
	/**
	 * Rebuilt on every successful calculation and passed to the result fragment; it stays null
	 * until the first valid proceed tap.
	 */
	private CalculatorResult calculatorResult;
	/**
	 * The type goes through the arguments Bundle, so it can be read again in init when the view is
	 * created.
	 */
	public static CalculatorFragment newInstance(int calculatorType)
	{
		CalculatorFragment calculatorFragment = new CalculatorFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("calculator_type", calculatorType);
		calculatorFragment.setArguments(bundle);
		return calculatorFragment;
	}
	/**
	 * Config flags pick the layout; init looks up the same view ids in either one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
			return inflater.inflate(R.layout.fragment_calculator, container, false);
		} else {
			return inflater.inflate(R.layout.custom_fragment_calculator, container, false);
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Runs here because init reads everything through getView(), which is only set once
		// onCreateView has returned.
		init();
	}
	private void init()
	{
		if(getArguments() != null) calculatorType = getArguments().getInt("calculator_type");
		sbAmount = getView().findViewById(R.id.sbAmount);
		etAmount = getView().findViewById(R.id.etAmount);
		sbYears = getView().findViewById(R.id.sbYears);
		etYears = getView().findViewById(R.id.etYears);
		sbPercent = getView().findViewById(R.id.sbPercent);
		etReturns = getView().findViewById(R.id.etReturns);
		rgFrequency = getView().findViewById(R.id.rgFrequency);

		// Amount bar steps are thousands (progress 5 means 5000); years bar progress 0..19 maps to
		// 1..20; percent bar steps are halves, with progress p meaning 0.5 + p*0.5, so 199 gives
		// 100.
		sbAmount.setMax(1000);//100 to 1000000
		sbYears.setMax(19);//1 to 20
		sbPercent.setMax(199);//1 to 100

		// The watchers are attached before the defaults below are written, so setting the default
		// text also moves each SeekBar to match.
		amountTextWatcher = new AmountTextWatcher();
		amountSeekbarChangeListener = new AmountSeekbarChangeListener();
		etAmount.addTextChangedListener(amountTextWatcher);
		sbAmount.setOnSeekBarChangeListener(amountSeekbarChangeListener);

		yearsTextWatcher = new YearsTextWatcher();
		yearsSeekbarChangeListener = new YearsSeekbarChangeListener();
		etYears.addTextChangedListener(yearsTextWatcher);
		sbYears.setOnSeekBarChangeListener(yearsSeekbarChangeListener);

		returnsTextWatcher = new ReturnsTextWatcher();
		percentSeekbarChangeListener = new PercentSeekbarChangeListener();
		etReturns.addTextChangedListener(returnsTextWatcher);
		sbPercent.setOnSeekBarChangeListener(percentSeekbarChangeListener);

		// Type 3 leaves the frequency group unchecked; its row is hidden further down and the loan
		// path never reads it.
		switch (calculatorType)
		{
			case 1:
				etAmount.setText("5000");
				etYears.setText("10");
				etReturns.setText("12");
				((RadioButton)getView().findViewById(R.id.rbMonthly)).setChecked(true);
				break;
			case 2:
				etAmount.setText("100000");
				etYears.setText("10");
				etReturns.setText("12");
				((RadioButton)getView().findViewById(R.id.rbYearly)).setChecked(true);
				break;
			case 3:
				etAmount.setText("1000000");
				etYears.setText("10");
				etReturns.setText("10");
				break;
		}
		// Puts the cursor after the default amount so typing appends to it.
		if(!TextUtils.isEmpty(etAmount.getText().toString())) etAmount.setSelection(etAmount.getText().toString().length());

		getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean shouldProceed = false;
				// Any type other than 1 or 2, including the unset 0, takes the loan path.
				if(calculatorType == 1 || calculatorType == 2) {
					shouldProceed = calculateAmount();
				} else {
					shouldProceed = calculateLoanAmount();
				}
				if(shouldProceed) {
					CalculatorResultFragment calculatorResultFragment = CalculatorResultFragment.newInstance();
					calculatorResultFragment.setResult(calculatorResult);
					// The result is added over this fragment rather than replacing it and goes on
					// the back stack, so Back pops it and reveals the calculator with its inputs
					// unchanged.
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.fragment_container, calculatorResultFragment)
							.addToBackStack(CalculatorResultFragment.class.getName())
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
							.commit();
				}
			}
		});

		// Relabels the shared layout after the defaults are in place; type 1 keeps the layout's
		// own labels.
		switch (calculatorType) {
			case 3:
				getView().findViewById(R.id.rlFrequency).setVisibility(View.GONE);
				((TextView)getView().findViewById(R.id.tvAmount)).setText("Required Loan Amount (Rs)");
				((TextView)getView().findViewById(R.id.tvYears)).setText("Loan Tenure");
				((TextView)getView().findViewById(R.id.tvReturns)).setText("Annual Interest Rate (%)");
				break;
			case 2:
				((TextView)getView().findViewById(R.id.tvFrequency)).setText("Compounding Frequency");
				break;
		}
	}
	/**
	 * Returns false after a toast on the first empty field; otherwise it fills calculatorResult
	 * and returns true.
	 */
	private boolean calculateAmount()
	{
		if(TextUtils.isEmpty(etAmount.getText().toString())) {
			Toast.makeText(getActivity(), "Please select amount", Toast.LENGTH_SHORT).show();
			return false;
		} else if(TextUtils.isEmpty(etYears.getText().toString())) {
			Toast.makeText(getActivity(), "Please select no of years", Toast.LENGTH_SHORT).show();
			return false;
		} else if(TextUtils.isEmpty(etReturns.getText().toString())) {
			Toast.makeText(getActivity(), "Please select percentage", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			double amount = Float.parseFloat(etAmount.getText().toString());
			double nyears = Float.parseFloat(etYears.getText().toString());
			double interestPercent = Float.parseFloat(etReturns.getText().toString())/100;
			// Relies on a frequency button being checked, which init does for types 1 and 2.
			String frequency =  ((RadioButton)(getView().findViewById(rgFrequency.getCheckedRadioButtonId()))).getText().toString();
			double result;
			// Matching is on the button label, and any other label, such as yearly, leaves the
			// values per year. Example: 10 years at 12% monthly becomes 120 periods at 0.01.
			switch (frequency) {
				case "Monthly":
					nyears = nyears * 12;
					interestPercent = interestPercent / 12;
					break;
				case "Half Yearly":
					nyears = nyears * 2;
					interestPercent = interestPercent / 2;
					break;
				case "Quarterly":
					nyears = nyears * 4;
					interestPercent = interestPercent / 4;
					break;
			}
			double investedAmount = 0;
			if(calculatorType == 1) {
				// SIP as an annuity due, with each instalment earning one extra period. Example:
				// 5000 for 120 periods at 0.01 gives x≈3.3004 and
				// (x-1)/0.01*5000*1.01≈1,161,695.4, which rounds up to 1,161,696 against 600,000
				// invested.
				double x = Math.pow(1 + interestPercent, nyears);
				// The ceil and long cast make the maturity a whole number, rounded up.
				double futureValue = (long) Math.ceil((x - 1) / interestPercent * amount * (1 + interestPercent));
				investedAmount = amount * nyears;
				result = futureValue;
			} else {
				// Lump sum compounds once per period. Example: 100000 at 12% yearly for 10 periods
				// gives 1.12^10≈3.1058, so 310,585 after rounding up.
				double x = Math.pow(1 + interestPercent, nyears);
				double futureValue = (long) Math.ceil(amount * x);
				investedAmount = amount;
				result = futureValue;
			}

			double grossAmount = investedAmount;
			double returnAmount = result - grossAmount;
			// Share of the maturity that is gain; for the SIP example 561,696/1,161,696≈48.4%, and
			// the invested share is the remainder to 100.
			float returnAmountPercent = (float)((returnAmount/result)*100);
			float investedAmountPercent = ((float)100.0) - returnAmountPercent;

			//Set the Calculator Result
			calculatorResult = new CalculatorResult();
			// LinkedHashMap keeps the rows in the order they are put.
			HashMap<String, String> inputData = new LinkedHashMap<>();
			inputData.put("Investment Amount (Rs)","₹ "+Utility.currencyFormat((int)amount));
			if(calculatorType == 2) {
				inputData.put("Compounding Frequency", ((RadioButton) (getView().findViewById(rgFrequency.getCheckedRadioButtonId()))).getText().toString());
			} else {
				inputData.put("Investment Frequency", ((RadioButton) (getView().findViewById(rgFrequency.getCheckedRadioButtonId()))).getText().toString());
			}
			// Shows the typed years, not the period count used in the maths.
			inputData.put("Investment Period", etYears.getText().toString() + " Year(s)");
			inputData.put("Expected Annual Returns (%)", etReturns.getText().toString() + "%");
			calculatorResult.setInputData(inputData);
			calculatorResult.setGraphTitle("Amount Invested Vs Return");
			calculatorResult.setLegendLeft("Invested");
			calculatorResult.setLegendRight("Return");
			calculatorResult.setGraphBottomTitle("Maturity Amount");
			calculatorResult.setGraphDescriptionAmount("₹ "+Utility.currencyFormat((int)result));
			calculatorResult.setGainLossPercent(returnAmountPercent);
			calculatorResult.setInvestedAmountPercent(investedAmountPercent);
			HashMap<String, String> graphSummary = new LinkedHashMap<>();
			graphSummary.put("Maturity Amount", "₹ "+Utility.currencyFormat((int)result));
			graphSummary.put("Invested Amount", "₹ "+Utility.currencyFormat((int)grossAmount));
			graphSummary.put("Wealth Gain", "₹ "+Utility.currencyFormat((int)returnAmount));
			calculatorResult.setGraphSummary(graphSummary);
			return true;
		}
	}
	/**
	 * Loan path that always works in months, with the same empty-field checks and toasts as
	 * calculateAmount.
	 */
	private boolean calculateLoanAmount()
	{
		if(TextUtils.isEmpty(etAmount.getText().toString())) {
			Toast.makeText(getActivity(), "Please select amount", Toast.LENGTH_SHORT).show();
			return false;
		} else if(TextUtils.isEmpty(etYears.getText().toString())) {
			Toast.makeText(getActivity(), "Please select no of years", Toast.LENGTH_SHORT).show();
			return false;
		} else if(TextUtils.isEmpty(etReturns.getText().toString())) {
			Toast.makeText(getActivity(), "Please select percentage", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			double LA = Float.parseFloat(etAmount.getText().toString());
			double nyears = Float.parseFloat(etYears.getText().toString());
			double interestPercent = Float.parseFloat(etReturns.getText().toString())/100;
			nyears = nyears * 12;
			interestPercent = interestPercent / 12;
			// Standard amortised EMI. Example: 1,000,000 over 10 years at 10% gives 120 months at
			// i≈0.008333 and x≈2.7070, so EMI≈13,215.07, which rounds up to 13,216.
			double x = Math.pow(1 + interestPercent, nyears);
			// Monthly EMI, rounded up
			int EMI = (int) Math.ceil(LA * interestPercent * x / (x - 1));
			// Total paid minus principal; for the example 13,216*120 = 1,585,920, so interest is
			// 585,920.
			int totalInterest = (int) (EMI * nyears) - (int) LA;
			double result = LA + totalInterest;
			// The interest share of total repayment is about 36.9% in the example.
			float returnAmountPercent = (float) (totalInterest / result) * 100;
			float investedAmountPercent = ((float)100.0) - returnAmountPercent;

			//Set the Calculator Result
			calculatorResult = new CalculatorResult();
			HashMap<String, String> inputData = new LinkedHashMap<>();
			inputData.put("Required Loan Amount (Rs)","₹ "+Utility.currencyFormat((int)LA));
			inputData.put("Loan Tenure", etYears.getText().toString() +" Year(s)");
			inputData.put("Annual Interest Rate (%)", etReturns.getText().toString() + "%");
			calculatorResult.setInputData(inputData);
			calculatorResult.setGraphTitle("Break-Up of Total Payment");
			calculatorResult.setLegendLeft("Principal Loan Amount");
			calculatorResult.setLegendRight("Total Interest");
			calculatorResult.setGraphBottomTitle("Loan EMI");
			calculatorResult.setGraphDescriptionAmount("₹ "+Utility.currencyFormat(EMI));
			calculatorResult.setGainLossPercent(returnAmountPercent);
			calculatorResult.setInvestedAmountPercent(investedAmountPercent);
			HashMap<String, String> graphSummary = new LinkedHashMap<>();
			graphSummary.put("Loan EMI", "₹ "+Utility.currencyFormat(EMI));
			graphSummary.put("Total Interest Payable", "₹ "+Utility.currencyFormat(totalInterest));
			graphSummary.put("Principal + Interest", "₹ "+Utility.currencyFormat((int)result));
			calculatorResult.setGraphSummary(graphSummary);
			return true;
		}
	}
	/**
	 * Pushes seekbar moves into the amount text.
	 */
	public class AmountSeekbarChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress 0 writes "100". The watcher then sees a value not above 100 and sets the
			// bar to 0 with this listener detached, so there is no loop.
			if (progress > 0) {
				etAmount.removeTextChangedListener(amountTextWatcher);
				// Detaching the watcher stops it from writing the value back into the bar during
				// the drag; progress 37 writes "37000".
				etAmount.setText("" + progress * 1000);
				etAmount.addTextChangedListener(amountTextWatcher);
				etAmount.setSelection(etAmount.getText().toString().length());
			} else {
				etAmount.setText("100");
				etAmount.setSelection(etAmount.getText().toString().length());
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	}
	/**
	 * Pushes typed amounts back onto the seekbar.
	 */
	public class AmountTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			sbAmount.setOnSeekBarChangeListener(null);
			// Values above 100 become thousands, truncated, so 2500 gives 2. SeekBar clamps
			// anything past max, so 2,000,000 leaves the bar at 1000 while the text keeps its
			// value.
			if(!TextUtils.isEmpty(etAmount.getText().toString()) && Integer.parseInt(etAmount.getText().toString()) > 100) {
				int progress = Integer.parseInt(etAmount.getText().toString()) / 1000;
				sbAmount.setProgress(progress);
			} else {
				sbAmount.setProgress(0);
			}
			sbAmount.setOnSeekBarChangeListener(amountSeekbarChangeListener);
		}
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
	/**
	 * Maps bar progress p to p+1 years, so 9 writes "10".
	 */
	public class YearsSeekbarChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			etYears.removeTextChangedListener(yearsTextWatcher);
			etYears.setText(""+(progress + 1));
			etYears.addTextChangedListener(yearsTextWatcher);
			etYears.setSelection(etYears.getText().toString().length());
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	}
	public class YearsTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			sbYears.setOnSeekBarChangeListener(null);
			// Text 10 sets progress 9; empty text, or 1 or less, sets 0.
			if(!TextUtils.isEmpty(etYears.getText().toString()) && Integer.parseInt(etYears.getText().toString()) > 1) {
				int progress = Integer.parseInt(etYears.getText().toString()) - 1;
				sbYears.setProgress(progress);
			} else {
				sbYears.setProgress(0);
			}
			sbYears.setOnSeekBarChangeListener(yearsSeekbarChangeListener);
		}
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
	/**
	 * Converts half-step progress into a percent string, dropping ".0" for whole values: 23 writes
	 * "12" and 24 writes "12.5".
	 */
	public class PercentSeekbarChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress 0 or 1 both write "1". That path leaves the watcher attached, and the
			// watcher then parks the bar at 0.
			if (progress > 1) {
				etReturns.removeTextChangedListener(returnsTextWatcher);
				double percent = 0.5 + (progress * 0.5);
				if(percent%1 == 0) etReturns.setText(""+(int)percent);
				else etReturns.setText(""+percent);
				etReturns.addTextChangedListener(returnsTextWatcher);
				etReturns.setSelection(etReturns.getText().toString().length());
			} else {
				etReturns.setText("1");
				etReturns.setSelection(etReturns.getText().toString().length());
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	}
	public class ReturnsTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// A lone "." is excluded from parsing because it is not a number.
			sbPercent.setOnSeekBarChangeListener(null);
			// Empty text, or values of 1 or less, park the bar at 0. Larger values map through
			// value * 2 - 1, truncated.
			if(!TextUtils.isEmpty(etReturns.getText().toString()) && !".".equals(etReturns.getText().toString()) && Double.parseDouble(etReturns.getText().toString()) > 1) {
				// Inverse of the bar mapping: 12 gives 23, and 12.7 gives 24.4, which truncates to
				// 24.
				int progress = (int) (Double.parseDouble(etReturns.getText().toString()) * 2 - 1);
				sbPercent.setProgress(progress);
			} else {
				sbPercent.setProgress(0);
			}
			sbPercent.setOnSeekBarChangeListener(percentSeekbarChangeListener);
		}
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
	/**
	 * Called when this fragment becomes visible, and sets the activity title using the same type
	 * mapping as onResume.
	 */
	public void onFragmentVisible() {
		switch (calculatorType) {
			case 1:
				getActivity().setTitle("FV - SIP Calculator");
				break;
			case 2:
				getActivity().setTitle("FV - Lumpsum Calculator");
				break;
			case 3:
				getActivity().setTitle("FV - EMI Calculator");
				break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		switch (calculatorType) {
			case 1:
				getActivity().setTitle("FV - SIP Calculator");
				break;
			case 2:
				getActivity().setTitle("FV - Lumpsum Calculator");
				break;
			case 3:
				getActivity().setTitle("FV - EMI Calculator");
				break;
		}
	}
}
