package kd.fi.er.common.mailinvoice.dto;


public class MailCandidateDTO {
}
