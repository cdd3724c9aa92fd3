/*
 * Callbacks for a portfolio added, removed or renamed, each given its PortfolioProperty.
 */
package com.dalvadex.client.util;

import com.dalvadex.client.model.user.PortfolioProperty;

public interface PortfolioChangeListener {

    void onPortfolioAdded(PortfolioProperty portfolioProperty);

    void onPortfolioRemoved(PortfolioProperty portfolioProperty);

    void onPortfolioNameChange(PortfolioProperty portfolioProperty);
}
