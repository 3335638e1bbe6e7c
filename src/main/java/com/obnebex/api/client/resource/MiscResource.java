package com.obnebex.api.client.resource;

import com.obnebex.api.client.http.FormEntity;
import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.common.model.SpritzifiedText;

import java.util.Locale;

public class MiscResource {
  private WebTarget target;

  public MiscResource(WebTarget apiRoot, OAuth2Filter oauth2Filter) {
    this.target = apiRoot.path("misc");
    this.target.addFilter(oauth2Filter);
  }

  /**
   * Create a spritzified text version.
   * 
   * @param plainText the plain text to be spritzified
   * @param locale the locale associated with the text
   * @return
   * @throws HttpException
   */
  public SpritzifiedText spritzify(String plainText, Locale locale) {
    // Delegates with a null description, so the form carries no description field.
    return spritzify(plainText, locale, null);
  }

  /**
   * Create a spritzified text version.
   * 
   * @param plainText the plain text to be spritzified
   * @param locale the locale associated with the text
   * @param description the description of the text
   * @return
   * @throws HttpException
   */
  public SpritzifiedText spritzify(String plainText, Locale locale, String description) {
    // "spritzify" is appended below "misc". The text is posted as form fields, while the reply is
    // read as JSON.
    WebTarget target = this.target.path("spritzify");
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    FormEntity entity = new FormEntity(2);
    entity.add("plainText", plainText);
    // Locale and description are optional. A null value leaves its field out entirely instead of
    // sending "null". Locale.toString yields forms such as "en_US".
    if (locale != null) {
      entity.add("locale", locale.toString());
    }
    if (description != null) {
      entity.add("description", description);
    }
    return invocation.post(entity, SpritzifiedText.class);
  }
}
