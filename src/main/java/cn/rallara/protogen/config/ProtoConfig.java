/*
 * Groups the proto path and the Go, source, Java and mapper package names, created through
 * Lombok's builder.
 */
package cn.rallara.protogen.config;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ProtoConfig {
    private String protoPath;
    private String goPackage;
    private String sourcePackage;
    private String javaPackage;
    private String mapperPackage;
}
