// Stand-in for the EasyHttp client: posts the Gson JSON of an Api object to server + getApi() through
// the configured OkHttp client and hands the JSON answer, turned into the listener's result type, to
// the listener on the main thread while its lifecycle owner has not been destroyed.
package com.hjq.http;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.hjq.gson.factory.GsonFactory;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.exception.HttpException;
import com.hjq.http.listener.OnHttpListener;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class EasyHttp {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private EasyHttp() {
    }

    public static PostRequest post(LifecycleOwner owner) {
        return new PostRequest(owner);
    }

    public static final class PostRequest {

        private final LifecycleOwner owner;
        private IRequestApi api;

        private PostRequest(LifecycleOwner owner) {
            this.owner = owner;
        }

        public PostRequest api(IRequestApi api) {
            this.api = api;
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void request(OnHttpListener<?> listener) {
            OnHttpListener<Object> target = (OnHttpListener) listener;
            EasyConfig config = EasyConfig.getInstance();
            Gson gson = GsonFactory.getSingletonGson();
            Request.Builder builder = new Request.Builder()
                    .url(config.getServer() + api.getApi())
                    .post(RequestBody.create(gson.toJson(api), JSON));
            for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            Call call = config.getClient().newCall(builder.build());
            Type type = resultType(listener.getClass());
            Handler main = new Handler(Looper.getMainLooper());

            Runnable start = () -> {
                // A destroyed owner only makes this stub drop the callbacks, and the call itself
                // is never cancelled, unlike EasyHttp, which cancels the owner's requests when its
                // lifecycle is destroyed.
                if (isDestroyed()) {
                    return;
                }
                target.onStart(call);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call c, IOException e) {
                        main.post(() -> deliverFailure(target, call,
                                new HttpException("Request failed: " + e.getMessage(), e)));
                    }

                    @Override
                    public void onResponse(Call c, Response response) {
                        Object result;
                        try (ResponseBody body = response.body()) {
                            if (!response.isSuccessful()) {
                                throw new HttpException("HTTP " + response.code() + " " + response.message());
                            }
                            String json = body != null ? body.string() : "";
                            result = type == String.class ? json : gson.fromJson(json, type);
                        } catch (Exception e) {
                            HttpException error = e instanceof HttpException ? (HttpException) e
                                    : new HttpException("Unreadable answer: " + e.getMessage(), e);
                            main.post(() -> deliverFailure(target, call, error));
                            return;
                        }
                        main.post(() -> {
                            if (isDestroyed()) {
                                return;
                            }
                            // The cache flag is always false, because this stub has no answer
                            // cache, unlike EasyHttp, whose cache modes can deliver a stored
                            // answer.
                            target.onSucceed(result, false);
                            target.onEnd(call);
                        });
                    }
                });
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                start.run();
            } else {
                main.post(start);
            }
        }

        private void deliverFailure(OnHttpListener<Object> target, Call call, Exception e) {
            if (isDestroyed()) {
                return;
            }
            target.onFail(e);
            target.onEnd(call);
        }

        private boolean isDestroyed() {
            return owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
        }
    }

    /**
     * The T the listener's class gives OnHttpListener (or HttpCallback) in its superclass or
     * interfaces; String when it is left open, so the raw JSON is handed on.
     */
    private static Type resultType(Class<?> c) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Type> supers = new ArrayList<>(Arrays.asList(c.getGenericInterfaces()));
            supers.add(0, c.getGenericSuperclass());
            for (Type t : supers) {
                if (t instanceof ParameterizedType p && p.getRawType() instanceof Class<?> raw
                        && OnHttpListener.class.isAssignableFrom(raw)) {
                    Type arg = p.getActualTypeArguments()[0];
                    return arg instanceof Class<?> || arg instanceof ParameterizedType ? arg : String.class;
                }
            }
        }
        return String.class;
    }
}
