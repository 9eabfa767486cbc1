/*
 * Bundles the base, proto and compiler settings into one object passed to
 * ProtobufCompilerUtil.compileProto.
 */
package cn.rallara.protogen.config;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ProtoGenConfiguration {
    private BaseConfig baseConfig;
    private ProtoConfig protoConfig;
    private CompilerConfig compilerConfig;
}
