package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Fiscal memory kept by the token itself. Shift lifecycle: openShift records the cashier and shift
 * numbers, the opening time and the currency rates to register. closeShift takes the closing time
 * and returns the ZReport for the shift being closed. isShiftOpened tells which of the two states
 * the token is in. getXReport reports on the current shift without closing it. Each cheque is
 * built in two steps. A create method (createSale, createDeposit, createWithdraw, createMoneyBack
 * or createRollback) returns an instance seeded from the given Cheque.Header. registerCheque then
 * records that instance and returns its fiscal number as a string. Cash is tracked per currency:
 * getIncomeBalance returns every amount currently in the cash box, while getCashIn and
 * getCurrencyRate each select one currency by its key. Corrections and cancellations take
 * BigDecimal sums, which keep decimal money values exact. A cancellation also names the position
 * within the cheque it refers to.
 */
public interface TokenManagedFiscalMemory {

    /**
     * Check if shift is opened.
     *
     * @return true if shift was opened.
     */
    boolean isShiftOpened() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Opens shift writing its number to token.
     * Also notifies current cashier`s number.
     *
     * @param cashierNumber the number of shift`s cashier.
     * @param shiftNumber number of shift to be opened.
     * @param shiftOpeningTime time of shift opening.
     * @param registeredCurrencies list of currency rates`.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void openShift(long cashierNumber, long shiftNumber, Date shiftOpeningTime, List<TokenCurrencyRate> registeredCurrencies) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Closes shift notifying
     * the time of shift`s closing.
     *
     * @param shiftClosingTime time of shift being closed.
     * @return zReport instance which contains information about shift being closed
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    ZReport closeShift(Date shiftClosingTime) throws IOException, UnpluggedTokenException, TokenException;


    /**
     * Gets formed xReport.
     *
     * @return xReport for current shift.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    XReport getXReport() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets cheque number for the next cheque
     * @return next cheque`s number
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    long getNextChequeNumber() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets cheque instance for writing it into <code>registerCheque</code>.
     *
     * @param chequeHeader cheque`s opening attributes to be set.
     * @return the instance of <code>Sale</code> class.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    Sale createSale(Cheque.Header chequeHeader) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets cheque instance for writing it into <code>registerCheque</code>.
     *
     * @param chequeHeader cheque`s opening attributes to be set.
     * @return the instance of <code>Deposit</code> class.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    Deposit createDeposit(Cheque.Header chequeHeader) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets cheque instance for writing it into <code>registerCheque</code>.
     *
     * @param chequeHeader cheque`s opening attributes to be set.
     * @return the instance of <code>Withdraw</code> class.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    Withdraw createWithdraw(Cheque.Header chequeHeader) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets cheque instance for writing it into <code>registerCheque</code>.
     *
     * @param chequeHeader cheque`s opening attributes to be set.
     * @return the instance of <code>MoneyBack</code> class.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    MoneyBack createMoneyBack(Cheque.Header chequeHeader) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets cheque instance for writing it into <code>registerCheque</code>.
     *
     * @param chequeHeader cheque`s opening attributes to be set.
     * @return the instance of <code>Rollback</code> class.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    Rollback createRollback(Cheque.Header chequeHeader) throws IOException, UnpluggedTokenException, TokenException;


    /**
     * Gets list of money amounts, which were inserted into cash box at the moment.
     *
     * @return list of money amounts.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    List<Amount> getIncomeBalance() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets money amount from cash box by currency code.
     *
     * @param currencyKey identifier of requested currency.
     * @return money box state for selected currency.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    Amount getCashIn(String currencyKey) throws IOException, UnpluggedTokenException, TokenException;


    /**
     * Registers the given cheque.
     *
     * @param fiscalDocument document to be registered.
     * @return string with fiscal number of registered cheque.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    String registerCheque(Cheque fiscalDocument) throws IOException, UnpluggedTokenException, TokenException;


    /**
     * Gets currency rate for selected currency.
     *
     * @param currencyKey key for currency selection.
     * @return the instance of TokenCurrencyRate class.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    TokenCurrencyRate getCurrencyRate(String currencyKey) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Registers Sale correction
     *
     * @param sum Sale Correction sum.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void registerSalesCorrection(BigDecimal sum) throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Registers Sale cancellation
     *
     * @param amount Sale cancellation amount.
     * @param position position in cheque
     * @param sum Sale cancellation sum.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void registerSalesCancellation(Amount amount, int position, BigDecimal sum) throws IOException, TokenException, UnpluggedTokenException;

}
