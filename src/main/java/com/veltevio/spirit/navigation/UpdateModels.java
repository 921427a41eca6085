/*
 * Groups small holder classes for a product summary, an update control value, a time and a task,
 * plus one class with no fields or methods.
 */
package com.veltevio.spirit.navigation;

import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.proto.TaskInfoProto;

public class UpdateModels {

    public static class VersionHolder {

        private ProductMessage.ProductSummary versionInfo;

        public ProductMessage.ProductSummary getVersionInfo() {
            return versionInfo;
        }

        /**
         * Returns this so the setter can be chained.
         */
        public VersionHolder setVersionInfo(ProductMessage.ProductSummary versionInfo) {
            this.versionInfo = versionInfo;
            return this;
        }
    }

    public static class ControlHolder {

        /**
         * Public and mutable; it reads as 0 until assigned.
         */
        public int updateControl;
    }

    public static class TimeHolder {

        public long lastUpdateTime;
    }

    public static class UpdateInfoHolder {

        public TaskInfoProto.Task updateInfo;
    }

    public static class RemoveRecommendTaskViewEvent {
    }
}
