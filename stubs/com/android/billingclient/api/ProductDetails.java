/* Stand-in for the Play billing library: a catalogue product as the store describes it. */
package com.android.billingclient.api;

public class ProductDetails
{
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails offer;
    private final String title;
    private final String description;

    ProductDetails(String productId, String productType, String formattedPrice, String title, String description)
    {
        this.productId = productId;
        this.productType = productType;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
        this.title = title;
        this.description = description;
    }

    public String getProductId()
    {
        return productId;
    }

    public String getProductType()
    {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return offer;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public String toString()
    {
        return "ProductDetails " + productId;
    }

    public static class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }
    }
}
