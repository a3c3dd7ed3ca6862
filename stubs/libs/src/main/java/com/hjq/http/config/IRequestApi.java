// Stand-in for EasyHttp's request description: an Api object names its path; its fields are the request body.
package com.hjq.http.config;

public interface IRequestApi {

    /** Path joined to the configured server address, e.g. "/query_token.ChDee". */
    String getApi();
}
