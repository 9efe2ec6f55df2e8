/*
 * Immutable settings shared by the statistic senders: identity fields placed in request bodies,
 * two upload URLs, a debug switch and the executor that runs network work. Instances come only
 * from Builder.build, because the constructor is private. Any setter left uncalled leaves its
 * field null or false.
 */
package com.baidu.simeji.common.statistic;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * action & UU 打点的配置文件
 */
public class StatisticConfig {

    /**
     * Among the senders, product and channel appear only in the UU report. ActionStatistic's body
     * uses uuid, packageName, version and codeVersion.
     */
    public final String product;
    public final String packageName;
    public final String version;
    public final String channel;
    public final String uuid;
    public final String uuUrl;
    public final String actionUrl;
    /**
     * Besides enabling logs, it shortens ActionStatistic's forced-upload interval from 3 hours to
     * 1 minute.
     */
    public final boolean debug;
    public final Executor executor;
    public final String codeVersion;

    private StatisticConfig(String product, String packageName, String version,
                            String channel, String uuid, String uuUrl, String actionUrl,
                            boolean debug, Executor executor, String codeVersion){
        this.product = product;
        this.packageName = packageName;
        this.version = version;
        this.channel = channel;
        this.uuid = uuid;
        this.uuUrl = uuUrl;
        this.actionUrl = actionUrl;
        this.debug = debug;
        this.codeVersion = codeVersion;
        // A null executor is replaced by a new single-thread executor, so queued uploads then run
        // one at a time in submission order.
        this.executor = executor == null ? Executors.newSingleThreadExecutor() : executor;
    }

    /**
     * Setters return the builder for chaining. Each build call without an executor creates its own
     * new single-thread executor.
     */
    public static class Builder{
        private String mProduct;
        private String mPackageName;
        private String mVersion;
        private String mChannel;
        private String mUuid;
        private String mUuUrl;
        private String mActionUrl;
        private boolean mDebug;
        private String mCodeVersion;
        private Executor mExecutor;

        public Builder setUuid(String uuid){
            mUuid = uuid;
            return this;
        }

        public Builder setDebug(boolean debug){
            mDebug = debug;
            return this;
        }

        public Builder setUuUrl(String url){
            mUuUrl = url;
            return this;
        }

        public Builder setActionUrl(String url){
            mActionUrl = url;
            return this;
        }

        public Builder setProduct(String product){
            mProduct = product;
            return this;
        }

        public Builder setPackageName(String packageName){
            mPackageName = packageName;
            return this;
        }

        public Builder setVersion(String version){
            mVersion = version;
            return this;
        }

        public Builder setChannel(String channel){
            mChannel = channel;
            return this;
        }

        public Builder setCodeVersion(String codeVersion){
            mCodeVersion = codeVersion;
            return this;
        }

        public Builder setExecutor(Executor executor){
            mExecutor = executor;
            return this;
        }

        public StatisticConfig build(){
            return new StatisticConfig(mProduct, mPackageName, mVersion, mChannel, mUuid, mUuUrl, mActionUrl, mDebug, mExecutor, mCodeVersion);
        }
    }
}
