package kd.fi.er.business.ai.service.dto;


public class DeptDTO {
}
