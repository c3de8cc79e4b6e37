// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages.indicators;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

public class Layer1ApiUserMessageModifyScreenSpacePainter {
    public final Class<?> source;
    public final String name;
    public final boolean isAdd;
    public final ScreenSpacePainterFactory screenSpacePainterFactory;
    public final AliasFilter aliasFilter;

    private Layer1ApiUserMessageModifyScreenSpacePainter(Builder b) {
        source = b.source;
        name = b.name;
        isAdd = b.isAdd;
        screenSpacePainterFactory = b.screenSpacePainterFactory;
        aliasFilter = b.aliasFilter;
    }

    public static Builder builder(Class<?> source, String name) {
        return new Builder(source, name);
    }

    public static class Builder {
        private final Class<?> source;
        private final String name;
        private boolean isAdd;
        private ScreenSpacePainterFactory screenSpacePainterFactory;
        private AliasFilter aliasFilter;

        private Builder(Class<?> source, String name) {
            this.source = source;
            this.name = name;
        }

        public Builder setIsAdd(boolean isAdd) {
            this.isAdd = isAdd;
            return this;
        }

        public Builder setScreenSpacePainterFactory(ScreenSpacePainterFactory screenSpacePainterFactory) {
            this.screenSpacePainterFactory = screenSpacePainterFactory;
            return this;
        }

        public Builder setAliasFilter(AliasFilter aliasFilter) {
            this.aliasFilter = aliasFilter;
            return this;
        }

        public Layer1ApiUserMessageModifyScreenSpacePainter build() {
            return new Layer1ApiUserMessageModifyScreenSpacePainter(this);
        }
    }
}
