package kd.sihc.soecadm.business.domain.announce.service;

/**
 * 宣布单据领域服务（宣布列表持有的服务实例，宣布的各项处理由表单插件和单据操作完成）
 */
public class AnnounceDomainService {
}
