/*
 * PurchaseHelper builds these from the store details. code stays plain, while title, description
 * and price are wrapped in String64, which String64TypeAdapter writes as one-line Base64.
 */
package kr.co.sytarel.sma_g.ext;

import kr.co.sytarel.sma_g.vo.type.String64;

/**
 * A product as the page gets it: its store texts as String64, so that they can't break the script
 * string they travel in.
 */
public class ProductItem {
    public String code;
    public String64 title;
    public String64 description;
    public String64 price;

    public ProductItem(String code, String title, String description, String price) {
        this.code = code;
        this.title = new String64(title);
        this.description = new String64(description);
        this.price = new String64(price);
    }
}
