/*
 * Domain exception for database and transaction failures; each constructor passes a message, and
 * optionally a cause, to DomainException.
 */
package jp.co.fennera.usax.appl.domain.database;

import jp.co.fennera.usax.appl.domain.DomainException;

public class DataBaseException extends DomainException {

    private static final long serialVersionUID = 2016L;

    public DataBaseException(final Throwable pmCore, final String pmText) {
	super(pmCore, pmText);
    }

    public DataBaseException(final String pmText) {
	super(pmText);
    }
}
