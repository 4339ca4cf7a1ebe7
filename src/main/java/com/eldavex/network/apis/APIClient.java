/*
 * Builds and caches the Retrofit instance that every API class in this package reaches through
 * create, and decides how each call ends. create picks the base URL, rebuilds the instance only
 * when that URL changes, and hands out service proxies. build wires an OkHttp client that adds the
 * stored credentials to each request, a Jackson-backed JSON:API converter for the V3 types, and a
 * main-thread callback executor. ErrorMappingFactory wraps every Call in a MappedCall, whose map
 * step uses the PassErrors and ErrorInBody markers to send a non-2xx reply to onResponse, turn it
 * into a success, or throw it.
 */
package com.eldavex.network.apis;

import android.os.Handler;
import android.os.Looper;

import com.eldavex.network.models.V3Breakdown;
import com.eldavex.network.models.V3FilmExchange;
import com.eldavex.network.models.V3Game;
import com.eldavex.network.models.V3GameRelation;
import com.eldavex.network.models.V3Share;
import com.eldavex.network.models.V3SiteConfig;
import com.eldavex.network.models.V3Team;
import com.eldavex.network.models.V3User;
import com.eldavex.network.models.V3Video;
import com.eldavex.utils.KOINetworkThrowable;
import com.eldavex.utils.KOIPreference;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jasminb.jsonapi.ResourceConverter;
import com.github.jasminb.jsonapi.retrofit.JSONAPIConverterFactory;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The one Retrofit client. Base URL from the preference pref_environment_https_url (rebuilt when
 * it changes), the stored credentials as Authorization, callbacks on the main looper.
 * Non-2xx replies reach onFailure as KOINetworkThrowable, except for methods marked PassErrors or
 * ErrorInBody; transport failures reach it as they are.
 * Paths and wire shapes: README.md beside this class.
 */
public class APIClient {

    /**
     * Fallback used when the preference holds nothing; it already ends in a slash, as Retrofit
     * requires of a base URL.
     */
    private static final String DEFAULT_BASE_URL = "https://app.filmservice.example/intelligence-api/";

    /** Non-2xx replies reach onResponse as they are (the caller reads the code or ignores the body). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface PassErrors {
    }

    /** A 400/401 reply's error body is converted like a success body and reaches onResponse. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ErrorInBody {
    }

    /**
     * Shared cache kept under create's class lock: sRetrofit is reused for as long as sBaseUrl
     * equals the normalised preference value.
     */
    private static Retrofit sRetrofit;
    private static String sBaseUrl;

    /**
     * Each call rereads the preference, so a changed environment takes effect on the next create;
     * service proxies created earlier keep the instance they came from. synchronized stops two
     * threads from building and storing instances at the same time.
     */
    static synchronized <S> S create(Class<S> service) {
        String baseUrl = KOIPreference.getString("pref_environment_https_url");
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = DEFAULT_BASE_URL;
        }
        // Retrofit rejects a base URL whose path lacks a trailing slash, so a stored value ending
        // in intelligence-api becomes intelligence-api/ before it is compared or used.
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        // The comparison uses the normalised string, so a value saved with or without the slash
        // maps to the same cached instance.
        if (sRetrofit == null || !baseUrl.equals(sBaseUrl)) {
            sBaseUrl = baseUrl;
            sRetrofit = build(baseUrl);
        }
        return sRetrofit.create(service);
    }

    private static Retrofit build(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // Credentials are read on every request, not at build time, so a sign-in
                        // or sign-out applies to the next request without a rebuild. A request
                        // that already sets Authorization keeps its own value, and with no stored
                        // credentials the header is left off.
                        String credentials = KOIPreference.getString("credentials");
                        if (credentials != null && request.header("Authorization") == null) {
                            request = request.newBuilder().header("Authorization", credentials).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();

        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are ignored. Jackson sees only public fields, not getters or
        // setters, so the V3 models are mapped through their public fields.
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        // These are the only resource types the JSON:API converter can build, so a new V3 model is
        // parsed this way only once it is listed here.
        ResourceConverter resources = new ResourceConverter(mapper, V3GameRelation.class, V3Game.class,
                V3Video.class, V3Breakdown.class, V3FilmExchange.class, V3User.class, V3Team.class,
                V3Share.class, V3SiteConfig.class);
        // Included resources of an unregistered type are skipped instead of failing the whole
        // document.
        resources.enableDeserializationOption(com.github.jasminb.jsonapi.DeserializationFeature.ALLOW_UNKNOWN_INCLUSIONS);

        // Every callback is posted to the main looper, so onResponse and onFailure run on the UI
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addCallAdapterFactory(new ErrorMappingFactory())
                // Order matters: the first factory that takes a type wins. Scalars takes String only,
                // the JSON:API factory only the registered V3 types (and documents of them).
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(new JSONAPIConverterFactory(resources))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /** Wraps the platform call adapter's Call (main-looper callbacks) to map errors. */
    private static class ErrorMappingFactory extends CallAdapter.Factory {
        @Override
        @SuppressWarnings("unchecked")
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // Returning null passes non-Call return types on to the next adapter factory.
            if (getRawType(returnType) != Call.class) {
                return null;
            }
            // nextCallAdapter skips this factory, so the delegate is the built-in adapter, whose
            // Call delivers callbacks through the main-looper executor; because MappedCall wraps
            // that Call, map also runs on the main thread.
            final CallAdapter<Object, Call<Object>> delegate =
                    (CallAdapter<Object, Call<Object>>) retrofit.nextCallAdapter(this, returnType, annotations);
            boolean pass = false;
            Converter<ResponseBody, Object> errorConverter = null;
            // A method can carry both markers; PassErrors then wins, because map returns before it
            // looks at the error converter.
            for (Annotation annotation : annotations) {
                if (annotation instanceof PassErrors) {
                    pass = true;
                } else if (annotation instanceof ErrorInBody) {
                    // The converter is looked up for the same response type with no annotations,
                    // so it goes through the same converter chain as a success body; for Token
                    // that is the Gson converter.
                    errorConverter = retrofit.responseBodyConverter(delegate.responseType(), new Annotation[0]);
                }
            }
            final boolean passErrors = pass;
            final Converter<ResponseBody, Object> bodyConverter = errorConverter;
            return new CallAdapter<Object, Call<Object>>() {
                @Override
                public Type responseType() {
                    // The body type is left as it is, so success bodies convert exactly as they
                    // would without the wrapper.
                    return delegate.responseType();
                }

                @Override
                public Call<Object> adapt(Call<Object> call) {
                    return new MappedCall<>(delegate.adapt(call), passErrors, bodyConverter);
                }
            };
        }
    }

    /**
     * Forwards every operation to the wrapped Call and passes each Response through map, in
     * enqueue and execute alike.
     */
    private static class MappedCall<T> implements Call<T> {
        private final Call<T> mDelegate;
        private final boolean mPassErrors;
        private final Converter<ResponseBody, T> mErrorConverter;

        MappedCall(Call<T> delegate, boolean passErrors, Converter<ResponseBody, T> errorConverter) {
            mDelegate = delegate;
            mPassErrors = passErrors;
            mErrorConverter = errorConverter;
        }

        private Response<T> map(Response<T> response) throws IOException {
            // A PassErrors method gets every HTTP reply unchanged; on an error code its body() is
            // null and the content is in errorBody().
            if (response.isSuccessful() || mPassErrors) {
                return response;
            }
            int code = response.code();
            // Only 400 and 401 are converted; a 403 or 500 on an ErrorInBody method is still
            // thrown. Response.success wraps the converted body, so the caller sees isSuccessful()
            // as true and must read the error fields from the body.
            if (mErrorConverter != null && (code == 400 || code == 401) && response.errorBody() != null) {
                try {
                    T body = mErrorConverter.convert(response.errorBody());
                    if (body != null) {
                        return Response.success(body);
                    }
                } catch (RuntimeException | IOException e) {
                    // not an error JSON: reported as an HTTP error below
                }
            }
            // A null conversion result or a parse failure also ends up here. For example, a 404
            // whose status message is Not Found becomes "HTTP 404 Not Found", with 404 kept as the
            // code.
            throw new KOINetworkThrowable(code, "HTTP " + code + " " + response.message());
        }

        @Override
        public void enqueue(final Callback<T> callback) {
            mDelegate.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    // The catch turns a throw from map into onFailure, so the callback receives
                    // exactly one of its two methods.
                    Response<T> mapped;
                    try {
                        mapped = map(response);
                    } catch (IOException e) {
                        // MappedCall.this is passed instead of the inner call, so a callback that
                        // cancels or clones the call it receives acts on the wrapper and keeps the
                        // mapping.
                        callback.onFailure(MappedCall.this, e);
                        return;
                    }
                    callback.onResponse(MappedCall.this, mapped);
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    callback.onFailure(MappedCall.this, t);
                }
            });
        }

        @Override
        public Response<T> execute() throws IOException {
            // Synchronous callers get the same mapping, so an error reply that is not mapped is
            // thrown from execute instead of being returned.
            return map(mDelegate.execute());
        }

        @Override
        public boolean isExecuted() {
            return mDelegate.isExecuted();
        }

        @Override
        public void cancel() {
            mDelegate.cancel();
        }

        @Override
        public boolean isCanceled() {
            return mDelegate.isCanceled();
        }

        @Override
        public Call<T> clone() {
            // The clone keeps the same flag and converter, so a retried call maps errors in the
            // same way.
            return new MappedCall<>(mDelegate.clone(), mPassErrors, mErrorConverter);
        }

        @Override
        public Request request() {
            return mDelegate.request();
        }

        @Override
        public Timeout timeout() {
            return mDelegate.timeout();
        }
    }
}
